package com.draderen.momolandofflinealbums;

/**
 * Listener for decoding one AudioItem. It hands results and selected errors back to the owning
 * Audio472457.
 */
final class Audio472457ItemCallback implements AudioLookup.ItemCallback
{
    
    Audio472457ItemCallback(Audio472457 audio472457, AudioItem audioitem)
    {
        owner = audio472457;
        item = audioitem;
    }

    @Override
    public final void onResult(AudioResult audiodecoderesponse)
    {
        owner.itemFetched(item, audiodecoderesponse);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -1 and -3 store a message on the owner. All other codes are ignored.
        if(i != -1 && i != -3)
        {
            return;
        } else
        {
            owner.errorMessage = s;
            return;
        }
    }

    final Audio472457 owner;
    final AudioItem item;
}
