/*
 * Turns an Item into a sectioned nutrition list: each nutrition fact becomes a row, section 0 ends
 * with the disclaimer string, and a second section headed Ingredients, with the ingredient text as
 * its footer, exists only when the item has ingredients.
 */
package edu.gallavan.dining.menus.views;

import android.content.Context;

import edu.gallavan.dining.menus.R;
import edu.gallavan.dining.menus.data.Item;

import java.util.ArrayList;
import java.util.List;

public class NutritionFactsAdapter extends ListSectionMixedTypeViewAdapter {
    private String ingredients;
    private Context context;

    public NutritionFactsAdapter(Context context) {
        this.context = context;
        setShowEmptySections(true);
    }

    @Override
    protected int numberOfSections() {
        // Section 0 holds the nutrition facts and the disclaimer. When ingredients are known,
        // section 1 has the Ingredients header and the ingredient text as its footer.
        return ingredients == null ? 1 : 2;
    }

    /**
     * Any section other than 1, in practice section 0, gets the disclaimer.
     */
    @Override
    protected String titleForFooterInSection(int section) {
        switch (section) {
            case 1:
                return ingredients;
            default:
                return context.getString(R.string.disclaimer);
        }
    }

    public void updateItem(Item item) {
        List<ListItem> list = new ArrayList<>();

        // Build list items from nutrition facts
        List<Item.NutritionFact> facts = item.getNutritionFacts();
        if (facts != null)
            for (Item.NutritionFact n : facts) {
                String name = n.getName();

                // With no facts list nothing is added. Description examples: label 10g with daily
                // value 15% gives "10g (15% DV)", label only gives "10g", daily value only gives
                // "15%", neither gives an empty string.
                String labelValue = n.getLabelValue(), dailyValue = n.getDailyValue();
                String description;
                if (labelValue != null && dailyValue != null)
                    description = String.format("%s (%s DV)", labelValue, dailyValue);
                else if (labelValue != null)
                    description = labelValue;
                else if (dailyValue != null)
                    description = dailyValue;
                else
                    description = "";

                list.add(new DetailListItem(n, name, description, 0, true));
            }

        // Record ingredients
        ingredients = item.getIngredients();

        // Runs after ingredients is stored, so the section count and footers read during the
        // refresh already match the new item.
        updateList(list);
    }

    @Override
    protected String titleForHeaderInSection(int section) {
        switch (section) {
            case 1:
                return "Ingredients";
            default:
                return null;
        }
    }
}
