/*
 * Maps an image number to the Image that animation events draw.
 */
package ralvotor.notify.demo.visualize;

import java.awt.Image;

public interface ImageResolver {

	public Image resolveImage(int num);
}
