package talnonix.mobilelauncher.ui;

import java.util.Collection;

/**
 * Receives callbacks from a page as it builds its user interface.
 */
public interface UIController {

	/**
	 * Called when a page has finished building its UI elements
	 * 
	 * @param entries
	 *            the UI elements of the page
	 */
	public void onPageFinished(Collection<UIElement> entries);

}
