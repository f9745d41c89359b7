package com.velrotor.reader.ui.fragment;

/**
 * The screen hosting LoginFragment hears of a login through this.
 */
public interface OnSignedInListener {

    /**
     * A login succeeded while credentials were already stored; these are the stored ones.
     */
    void onSignedIn(String username, String password);

    /**
     * The login ended and the new credentials are saved.
     */
    void onSignInResult(boolean signedIn);
}
