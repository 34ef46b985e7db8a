package com.syrovik.androidsdk.widgets.cameraview;

import android.view.View;

/**
 * Base of the views a camera backend shows its preview in.
 */
abstract class PreviewImpl {

  abstract View getView();

}
