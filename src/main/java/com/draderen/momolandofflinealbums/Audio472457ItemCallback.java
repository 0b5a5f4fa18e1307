/*
 * Passes a lookup result for one item on to the owning activity. Errors with code -1 or -3 store
 * their message in the activity's errorMessage; all other codes are ignored.
 */
package com.draderen.momolandofflinealbums;

final class Audio472457ItemCallback implements AudioLookup.ItemCallback
{
    
    Audio472457ItemCallback(Audio472457 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(AudioResult result)
    {
        owner.itemFetched(item, result);
    }

    @Override
    public final void onError(String message, int code)
    {
        if(code != -1 && code != -3)
        {
            return;
        } else
        {
            owner.errorMessage = message;
            return;
        }
    }

    final Audio472457 owner;
    final AudioItem item;
}
