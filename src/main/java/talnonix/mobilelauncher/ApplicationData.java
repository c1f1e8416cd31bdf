/*
 * Holds one static flag, false by default, that any class can read or change.
 */
package talnonix.mobilelauncher;

public class ApplicationData {
	public static boolean developmentEnable = false;
}
