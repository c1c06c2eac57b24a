/*
 * Lets a caller advance a paged flow without knowing its host.
 */
package no.bridadex.gobi.gui.demo;

public interface PageNavigator {

    public void goToNextPage();

}
