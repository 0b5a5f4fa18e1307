package com.draderen.momolandofflinealbums;

/**
 * Fallback that shows dialog 2 for an item with every info field empty.
 */
final class Audio472457RefreshRunnable implements Runnable
{
    
    Audio472457RefreshRunnable(Audio472457 audio472457, AudioItem audioitem)
    {
        owner = audio472457;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.cancelTrackInfo();
        owner.updateControls();
        owner.itemTitle = item.title;
        // These are the same fields the expand callback sets, all cleared here.
        owner.infoName = "";
        owner.infoDescription = "";
        owner.infoDetails = "";
        owner.infoExtra = "";
        owner.itemSubtitle = item.description;
        owner.applyAudioInfo();
        owner.infoDialogPending = true;
        owner.showDialog(2);
    }

    final Audio472457 owner;
    final AudioItem item;
}
