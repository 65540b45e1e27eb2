/*
 * Receives a positive pending key code, which PollingThread passes on after each delay.
 */
package square;

interface TriggerListener
{

	void onTrigger(int key);

}
