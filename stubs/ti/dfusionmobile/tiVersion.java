package ti.dfusionmobile;

/**
 * Stand-in for the D'Fusion Mobile engine's version class (the engine is not available here).
 */
public class tiVersion {
	public static String getVersion() {
		return "stand-in 1.0";
	}
}
