/*
 * Passes a lookup result for one item to the owner's itemFetched; an error stores its message in
 * trackInfoError only for codes -3 and -1, and other codes are dropped.
 */
package com.draderen.momolandofflinealbums;

final class Audio471013ItemCallback
  implements AudioLookup.ItemCallback
{
  final Audio471013 owner;
  final AudioItem item;
  
  Audio471013ItemCallback(Audio471013 activity, AudioItem audioItem)
  {
    owner = activity;item = audioItem;
  }
  
  @Override
  public final void onResult(AudioResult result) {
    owner.itemFetched(item, result);
  }
  
  @Override
  public final void onError(String message, int code) {
    switch (code) {
    case -3: 
    case -1: 
      owner.trackInfoError = message;
      break;
    default: 
      return;
    }
  }
}
