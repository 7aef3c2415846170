/*
 * Serves as a group in the expandable-list library, storing the title and child list in its own
 * fields as well, alongside flags and an optional PaymentMethod.
 */
package net.midemex.model;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

public class PaymentModel extends ExpandableGroup<PaymentModel> {

    public String title;
    public List<PaymentModel> items;
    public Boolean hasChild = false;
    public PaymentMethod method;
    public String type = "";
    public Boolean isHeader = false;

    public PaymentModel(String title, List<PaymentModel> items) {
        super(title, items);
        this.title = title;
        this.items = items;
    }
}
