/*
 * Declares hooks for handing any object back from animation and for restarting.
 */
package ralvotor.notify.demo.visualize;

public interface IAnimatorCallback {

	public void animCallBack(Object o);
	
	public void restart();
}
