// Stand-in for the property framework of the platform, which is not part of these sources (see README): the owner of a property manager.
package com.galvedor.prop;

import com.galvedor.prop.ui.UIContextMenu;

public interface IPropMgrOwner {

    void onRemoteEventQueued();

    String getClientContextMenuReference(UIContextMenu menu);
}
