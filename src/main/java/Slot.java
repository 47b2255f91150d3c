final class Slot
{
    short offset;
    byte index;
    
    /**
     * Both values are narrowed: index wraps outside -128..127 and offset wraps outside the short
     * range.
     */
    public Slot(int i, int o) {
        index = (byte)i;
        offset = (short)o;
    }
}
