final class UnitDefinition
{	
	String name;
	String description;
	String descriptionLine2;
	String descriptionLine3;
	byte actionCost, damageMin, damageMax;
	short stock;
	short accuracy;
	byte id;
	byte hitChance;
	byte maxCount;
	byte maxLevel;
	byte rarity;
	byte category;
	short price;

	/**
	 * Arguments are narrowed by cast with no range check. A value of 200 stored as a byte becomes
	 * -56, and stock, accuracy and price wrap above 32767.
	 */
	public UnitDefinition(int id, String name, String description, String descriptionLine2, String descriptionLine3, int stock, int actionCost, int damageMin, int damageMax, int accuracy, int hitChance, int category, int rarity, int maxCount, int maxLevel, int price) 
	{
		this.id = (byte)id;
		this.name = name;
		this.description = description;
		this.descriptionLine2 = descriptionLine2;
		this.descriptionLine3 = descriptionLine3;
		this.actionCost = (byte)actionCost;
		this.damageMin = (byte)damageMin;
		this.damageMax = (byte)damageMax;
		this.stock = (short)stock;
		this.accuracy = (short)accuracy;
		this.hitChance = (byte)hitChance;
		this.maxCount = (byte)maxCount;
		this.maxLevel = (byte)maxLevel;
		this.rarity = (byte)rarity;
		this.category = (byte)category;
		this.price = (short)price;
	}
}
