/*
 * Binds AccountListAdapter rows through its own view-holder calls, without laying out a list, and
 * checks the labels, default marker, price text, enabled state and select callback. Accounts whose
 * type is not in the allowed array are shown disabled. A holder rebound to an allowed account must
 * be enabled again, which matters because RecyclerView reuses holders across positions.
 */
package app.ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import net.payiq.korsisaari.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shop.model.PaymentAccount;

@RunWith(RobolectricTestRunner.class)
public class AccountListAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A one-slot array, so the anonymous listener can record the selected account.
     */
    private final PaymentAccount[] reported = new PaymentAccount[1];

    /**
     * Creates a fresh holder for each call, inflated into a throwaway parent with a layout
     * manager, then binds it to the given position.
     */
    private AccountListAdapter.AccountViewHolder bind(AccountListAdapter adapter, int position) {
        RecyclerView parent = new RecyclerView(context);
        parent.setLayoutManager(new LinearLayoutManager(context));
        AccountListAdapter.AccountViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void bindsAllowedAccountsAndReportsTheTappedOne() {
        PaymentAccount card = new PaymentAccount("CREDITCARD", "4111");
        PaymentAccount bonus = new PaymentAccount("IQ_BONUS", "b1");
        PaymentAccount pivo = new PaymentAccount("PIVO", "p1");
        HashMap<String, Number> prices = new HashMap<>();
        prices.put("IQ_BONUS", 2.5);
        // PIVO is not among the allowed types; only IQ_BONUS has a price; the card is passed as
        // the default account.
        AccountListAdapter adapter = new AccountListAdapter(context, new ArrayList<>(Arrays.asList(card, bonus, pivo)),
                new String[]{"CREDITCARD", "IQ_BONUS"}, card, true, prices,
                new AccountListAdapter.OnAccountActionListener() {
                    public void onSelect(PaymentAccount account, View view) { reported[0] = account; }
                    public void onDelete(PaymentAccount account, View view) { }
                });

        // The allowed bonus account is listed from the start.
        assertEquals(3, adapter.getItemCount());
        AccountListAdapter.AccountViewHolder cardRow = bind(adapter, 0);
        assertEquals("Payment card", ((TextView) cardRow.itemView.findViewById(R.id.txtName)).getText().toString());
        assertEquals(View.VISIBLE, cardRow.itemView.findViewById(R.id.defaultIndicator).getVisibility());
        AccountListAdapter.AccountViewHolder bonusRow = bind(adapter, 1);
        // The price 2.5 is shown with two decimals after a "Price : " label.
        assertEquals("Price : 2.50", ((TextView) bonusRow.itemView.findViewById(R.id.priceText)).getText().toString());
        assertEquals(View.INVISIBLE, bonusRow.itemView.findViewById(R.id.defaultIndicator).getVisibility());
        // PIVO is not an allowed type, so its row is listed but disabled.
        assertEquals(false, bind(adapter, 2).itemView.isEnabled());

        bonusRow.itemView.performClick();
        assertSame(bonus, reported[0]);
    }

    @Test
    public void recycledGreyRowIsEnabledForASelectableAccount() {
        PaymentAccount pivo = new PaymentAccount("PIVO", "p1");
        PaymentAccount card = new PaymentAccount("CREDITCARD", "4111");
        AccountListAdapter adapter = new AccountListAdapter(context, new ArrayList<>(Arrays.asList(pivo, card)),
                new String[]{"CREDITCARD"}, card, false, null, null);
        AccountListAdapter.AccountViewHolder row = bind(adapter, 0);
        assertEquals(false, row.itemView.isEnabled());

        // Rebinding the same holder to the allowed card row must undo the disabled state left by
        // the PIVO row.
        adapter.onBindViewHolder(row, 1);

        assertEquals(true, row.itemView.isEnabled());
    }
}
