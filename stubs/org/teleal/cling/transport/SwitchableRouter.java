/* Stand-in for Cling's SwitchableRouter: a router the app turns off and on. */
package org.teleal.cling.transport;

public interface SwitchableRouter {

	boolean isEnabled();

	boolean enable();

	boolean disable();
}
