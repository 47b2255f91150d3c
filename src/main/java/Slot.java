final class Slot
{
    short count;
    byte itemId;
    
    /**
     * Both values are narrowed: index wraps outside -128..127 and offset wraps outside the short
     * range.
     */
    public Slot(int i, int o) {
        itemId = (byte)i;
        count = (short)o;
    }
}
