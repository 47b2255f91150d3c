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
	public UnitDefinition(int l, String n, String d, String sf, String i, int hp, int a, int def, int s, int c, int hit, int cat, int rar, int max, int lvl, int wt) 
	{
		id = (byte)l;
		name = n;
		description = d;
		descriptionLine2 = sf;
		descriptionLine3 = i;
		actionCost = (byte)a;
		damageMin = (byte)def;
		damageMax = (byte)s;
		stock = (short)hp;
		accuracy = (short)c;
		hitChance = (byte)hit;
		maxCount = (byte)max;
		maxLevel = (byte)lvl;
		rarity = (byte)rar;
		category = (byte)cat;
		price = (short)wt;
	}
}
