/*
 * Shows the points transactions of the user whose id is stored in SelaPrefs. The id is checked
 * right after the layout is set, and without one the screen closes at once. The list is fetched
 * asynchronously and given to PointsTransactionsAdapter together with the same id. A failed call,
 * an error response or an empty list reveals the empty-state view.
 */
package com.alvitra.app

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PointsTransactionsActivity : SelaBaseActivity() {
    private var currentUserId = -1
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); setContentView(R.layout.activity_points_transactions)
        currentUserId = getSharedPreferences("SelaPrefs", MODE_PRIVATE).getInt("USER_ID", -1)
        // -1 is the default for a missing USER_ID, so it means no stored user; returning also
        // skips the network request.
        if (currentUserId == -1) { finish(); return }
        val toolbar = findViewById<Toolbar>(R.id.toolbarPointsTx); toolbar.setNavigationOnClickListener { finish() }
        val rv = findViewById<RecyclerView>(R.id.recyclerPointsTx); rv.layoutManager = LinearLayoutManager(this)
        
        val apiService = RetrofitClient.getInstance()
        apiService.getPointsTransactions(currentUserId).enqueue(object : Callback<PointsTransactionsResponse> {
            override fun onResponse(call: Call<PointsTransactionsResponse>, response: Response<PointsTransactionsResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    val txs = response.body()!!.transactions
                    // The adapter is attached only when the response arrives, so the list stays
                    // blank while the request is pending.
                    rv.adapter = PointsTransactionsAdapter(txs, currentUserId)
                    // The empty-state view is only ever made visible, never hidden again.
                    if (txs.isEmpty()) findViewById<View>(R.id.tvNoPointsTx).visibility = View.VISIBLE
                } else findViewById<View>(R.id.tvNoPointsTx).visibility = View.VISIBLE
            }
            override fun onFailure(call: Call<PointsTransactionsResponse>, t: Throwable) {
                findViewById<View>(R.id.tvNoPointsTx).visibility = View.VISIBLE
            }
        })
    }
}
