package com.torrazo.unipaas.management.gui;

import java.util.ArrayList;

/**
 * The forms waiting to be opened, in the order they were added.
 */
public class FormList extends ArrayList<Form> {
}
