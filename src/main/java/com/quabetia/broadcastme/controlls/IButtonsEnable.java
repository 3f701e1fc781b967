package com.quabetia.broadcastme.controlls;

/**
 * This interface is implemented by MenuFragments which has the
 * menu toggle buttons, in this case it is PlayerControllersFragment
 **/
public interface IButtonsEnable {

    /**
     * This method is responsible for unchecking the menu button
     * that matches the first flag which is set.
     **/

    void setUnchecked(boolean settings, boolean help, boolean account);
}
