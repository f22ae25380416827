// Stand-in for Jenkins: told by the host when an item changes.
package hudson.model.listeners;

import hudson.model.Item;

public abstract class ItemListener {

    public void onUpdated(Item item) {
    }
}
