// Stand-in for Minecraft's client recipe book: the recipes the server unlocked for the player.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.recipebook.RecipeCollection;

public class ClientRecipeBook {
    private List<RecipeCollection> collections = List.of();

    public List<RecipeCollection> getCollections() { return collections; }

    /** A new list each time, the way the game rebuilds it when recipes are unlocked. */
    public void setCollections(List<RecipeCollection> collections) { this.collections = new ArrayList<>(collections); }
}
