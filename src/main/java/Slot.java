final class Slot
{
    short count;
    byte itemId;
    
    /**
     * Both values are narrowed: itemId wraps outside -128..127 and count wraps outside the short
     * range.
     */
    public Slot(int i, int o) {
        itemId = (byte)i;
        count = (short)o;
    }
}
