package com.draderen.momolandofflinealbums;

/**
 * Callback that fills the owner's info fields for one AudioItem and then shows dialog 2.
 */
final class Audio472457$17 implements ExpandListener
{
    
    Audio472457$17(Audio472457 audio472457, AudioItem audioitem)
    {
        owner = audio472457;
        item = audioitem;
    }

    @Override
    public final void onExpanded(ExpandResult expandresponse)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio472457.access$5300(owner);

        owner.itemTitle = item.title;
        // A null response blanks the info fields, so the dialog never shows values left over from
        // an earlier item.
        if(expandresponse != null)
        {
            owner.infoName = expandresponse.name;
            owner.infoDescription = expandresponse.description;
            owner.infoDetails = expandresponse.details;
        } else
        {
            owner.infoName = "";
            owner.infoDescription = "";
            owner.infoDetails = "";
        }
        // infoExtra is always cleared, whether or not a response arrived.
        owner.infoExtra = "";
        owner.itemSubtitle = item.subtitle;
        Audio472457.access$5100(owner);
        // Set before showDialog(2), so the flag is already true when the dialog is created.
        owner.infoDialogPending = true;
        Audio472457.access$5500(owner);
        owner.showDialog(2);
    }

    final Audio472457 owner;
    final AudioItem item;
}
