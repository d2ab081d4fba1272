// Stand-in for the property framework of the platform, which is not part of these sources (see README): a context menu.
package com.galvedor.prop.ui;

public class UIContextMenu {
}
