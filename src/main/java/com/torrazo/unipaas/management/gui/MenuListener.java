package com.torrazo.unipaas.management.gui;

/**
 * Listener handed to a form's menu dispatch; the implementations decide what the chosen entry does.
 */
public interface MenuListener {
}
