final class Slot
{
    short count;
    byte itemId;
    
    /**
     * Both values are narrowed: itemId wraps outside -128..127 and count wraps outside the short
     * range.
     */
    public Slot(int itemId, int count) {
        this.itemId = (byte)itemId;
        this.count = (short)count;
    }
}
