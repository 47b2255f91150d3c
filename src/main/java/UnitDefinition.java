final class UnitDefinition
{	
	String name;
	String description;
	String soundName;
	String imageName;
	byte attack, defense, speed;
	short hitPoints;
	short cost;
	byte level;
	byte hitChance;
	byte maxCount;
	byte maxLevel;
	byte rarity;
	byte category;
	short weight;

	/**
	 * Arguments are narrowed by cast with no range check. A value of 200 stored as a byte becomes
	 * -56, and hp, cost and weight wrap above 32767.
	 */
	public UnitDefinition(int l, String n, String d, String sf, String i, int hp, int a, int def, int s, int c, int hit, int cat, int rar, int max, int lvl, int wt) 
	{
		level = (byte)l;
		name = n;
		description = d;
		soundName = sf;
		imageName = i;
		attack = (byte)a;
		defense = (byte)def;
		speed = (byte)s;
		hitPoints = (short)hp;
		cost = (short)c;
		hitChance = (byte)hit;
		maxCount = (byte)max;
		maxLevel = (byte)lvl;
		rarity = (byte)rar;
		category = (byte)cat;
		weight = (short)wt;
	}
}
