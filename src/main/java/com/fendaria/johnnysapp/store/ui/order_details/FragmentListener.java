/*
 * Lets fragments reach their host activity's database, the activity itself, and the current order
 * and its id.
 */
package com.fendaria.johnnysapp.store.ui.order_details;

import com.fendaria.johnnysapp.store.data.DatabaseHandler;
import com.fendaria.johnnysapp.store.data.Table_Orders;

public interface FragmentListener {
    DatabaseHandler getDatabase();
    OrderDetails getActivity();
    int getOrderID();
    Table_Orders getOrder();
}
