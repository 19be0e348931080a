package com.torrazo.core;

/**
 * The pop-up service CoreApplication keeps in its HolderService field (null until one is set).
 */
public class PopUpService {
}
