/*
 * Empty activity with no behavior of its own.
 */
package com.prisabex.android.albumartgrabber;

import android.app.Activity;

public class AlbumSearch extends Activity {
}
