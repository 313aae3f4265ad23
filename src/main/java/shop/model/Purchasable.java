/*
 * Declares no methods; implementing it makes Product and BoughtProduct serializable.
 */
package shop.model;

import java.io.Serializable;

public interface Purchasable extends Serializable {
}
