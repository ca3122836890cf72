/*
 * Shows a swipeable onboarding carousel of three pages, each with an image, a title and a message.
 * A dot indicator follows the scroll, and a button leads to sign-in. The nested adapter owns the
 * fixed page list. The fragment wires that adapter to the RecyclerView, adds page snapping, sizes
 * the indicator from the adapter's count and updates the active dot on every scroll event.
 */
package it.valrebex.app.smartstoves.auth

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PagerSnapHelper
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.BaseFragment
import it.valrebex.app.smartstoves.base.presenter.MvpContract
import it.valrebex.app.smartstoves.utils.Screens
import it.valrebex.app.smartstoves.utils.ToolbarBuilder
import it.valrebex.app.smartstoves.wizard.presenter.WelcomeContract
import kotlinx.android.synthetic.main.fragment_onboarding.*

class OnBoardingFragment : BaseFragment<MvpContract.MvpView, MvpContract.EmptyMvpPresenter>(), WelcomeContract.WelcomeView {

    companion object {
        @JvmStatic
        fun newInstance(): OnBoardingFragment {
            return OnBoardingFragment()
        }
    }

    class OnboardingAdapter : RecyclerView.Adapter<OnboardingAdapter.OnboardingVH>() {

        /**
         * Each Triple holds resource ids for the drawable, the title string and the message
         * string. The order of the list is the order of the pages and of the dots.
         */
        private val items = listOf(
                Triple(R.drawable.onboarding_step_1, R.string.onboarding_item_title_1, R.string.onboarding_item_message_1),
                Triple(R.drawable.onboarding_step_2, R.string.onboarding_item_title_2, R.string.onboarding_item_message_2),
                Triple(R.drawable.onboarding_step_3, R.string.onboarding_item_title_3, R.string.onboarding_item_message_3))

        override fun getItemCount(): Int {
            return  items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OnboardingVH {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.view_item_onboarding, parent, false)
            return OnboardingVH(view)
        }

        override fun onBindViewHolder(holder: OnboardingVH, position: Int) {
            val item = items[position]
            holder.imageView.setImageResource(item.first)
            holder.textTitleView.setText(item.second)
            holder.textMessageView.setText(item.third)

        }

        /**
         * Views are looked up once per holder, so binding only has to set resources.
         */
        class OnboardingVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imageView: ImageView = itemView.findViewById(R.id.onboardingItemImage)
            val textTitleView = itemView.findViewById<TextView>(R.id.onboardingItemTitleText)
            val textMessageView = itemView.findViewById<TextView>(R.id.onboardingItemMessageText)

        }
    }

    override fun toolbarBuilder(): ToolbarBuilder {
        return ToolbarBuilder.Builder().withId(R.id.toolbar)
                .withImage(R.drawable.logo_toolbar).build()
    }

    override fun createPresenter(): MvpContract.EmptyMvpPresenter {
        return MvpContract.EmptyMvpPresenter()
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_onboarding
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onboardingRecyclerView.adapter = OnBoardingFragment.OnboardingAdapter()

        // Snapping makes each fling settle on a single whole page, so the list behaves like a
        // pager.
        PagerSnapHelper().attachToRecyclerView(onboardingRecyclerView)

        // The dot count comes from the adapter, so adding a Triple adds a dot. The non-null
        // assertion holds because the adapter was set just above.
        onboardingPageindicator.setDotCount(onboardingRecyclerView.adapter!!.itemCount)
        onboardingRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The cast throws if the list's layout manager is not a LinearLayoutManager.
                // findFirstVisibleItemPosition returns the first page still partly on screen. So
                // when swiping from page 0 to page 1, dot 0 stays active until page 0 has fully
                // scrolled away.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                onboardingPageindicator.setActiveDot(layoutManager.findFirstVisibleItemPosition())
            }

        })

        onboardingAccessButton.setOnClickListener { router.newRootScreen(Screens.PRESENT_SIGN_IN) }
        // The app name is inserted into the format string, so the button label names the app.
        onboardingAccessButton.text = String.format(getString(R.string.not_signedin_signin), getString(R.string.app_name))
    }


}
