/*
 * Callbacks for a clicked map hit area on a page, and blinking-area display.
 */
package helper;

public interface IFDPlan {
    void onMapPositionClick(int hitArea, int page);

    void showBlinkingArea();
}
