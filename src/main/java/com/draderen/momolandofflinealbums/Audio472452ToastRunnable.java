/*
 * Failure handler run by itemFetched for a null lookup result: it closes dialog 3 and shows a long
 * toast.
 */
package com.draderen.momolandofflinealbums;

import android.widget.Toast;

final class Audio472452ToastRunnable
  implements Runnable
{
  final Audio472452 owner;
  
  Audio472452ToastRunnable(Audio472452 activity)
  {
    owner = activity;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
