package com.torrazo.unipaas.management.gui;

/**
 * The default, empty implementation of the MenuListener interface.
 *
 */
public class NoOpMenuListener implements MenuListener {

}
