/*
 * Callback invoked with no arguments when a viewer is dismissed.
 */
package com.velvelor.breezeptt.frescoimageviewer;

interface DismissListener {
    void onDismiss();
}
