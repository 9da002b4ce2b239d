/*
 * Receives the position of the item a user picked from a list.
 */
package com.sollania.sdk.view.contract;

public interface SelectionListener {

    void onItemSelected(int index);

}
