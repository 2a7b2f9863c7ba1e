package game.duke2;

/**
 * One spawn record; kind is kept as a byte, so values outside -128..127 wrap.
 */
final class SpawnEntry {
	
	//fields
	public int posX;
	public int posY;
	public byte kind;
	public int slot;
	public int count;
	private String label;
	
	//constructor
	public SpawnEntry(String label, int posX, int posY, int kind, int slot) {
		super();
		
		this.label = label;
		this.posX = posX;
		this.posY = posY;
		this.kind = (byte)kind;
		this.slot = slot;
	}
	
	//constructor
	public SpawnEntry() {
	}

	public final String getLabel() {
		return this.label;
	}
	
}
