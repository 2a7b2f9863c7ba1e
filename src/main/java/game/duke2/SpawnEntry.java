package game.duke2;

/**
 * One weapon: its label, the most ammo it holds, the ammo a pickup adds, the item kind it fires
 * and its reload time in ms. shotKind is kept as a byte, so values outside -128..127 wrap.
 */
final class SpawnEntry {
	
	//fields
	public int maxAmmo;
	public int pickupAmmo;
	public byte shotKind;
	public int reloadTime;
	public int ammo;
	private String label;
	
	//constructor
	public SpawnEntry(String label, int maxAmmo, int pickupAmmo, int shotKind, int reloadTime) {
		super();
		
		this.label = label;
		this.maxAmmo = maxAmmo;
		this.pickupAmmo = pickupAmmo;
		this.shotKind = (byte)shotKind;
		this.reloadTime = reloadTime;
	}
	
	//constructor
	public SpawnEntry() {
	}

	public final String getLabel() {
		return this.label;
	}
	
}
