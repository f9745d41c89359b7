/*
 * Kiosk fragment that can reload, expose its Provisional and react to catalog changes.
 */
package com.velrotor.reader.ui.kioskcontent;

import com.velrotor.reader.model.content.Provisional;

public interface IKioskContentFragment extends KioskFragment {

    void reload();

    Provisional getProvisional();

    void onCatalogChanged();
}
