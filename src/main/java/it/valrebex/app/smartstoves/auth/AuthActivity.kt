/*
 * Hosts a single fragment container and fills it with either the sign-in or the sign-up fragment.
 * The choice comes from an int extra that the two companion factory methods set. The fragment is
 * added only on first creation, because after recreation the fragment manager restores whatever
 * fragment was already there.
 */
package it.valrebex.app.smartstoves.auth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import it.valrebex.app.smartstoves.R
import it.valrebex.app.smartstoves.base.BaseActivity
import it.valrebex.app.smartstoves.base.presenter.MvpContract

class AuthActivity : BaseActivity<MvpContract.MvpView, MvpContract.EmptyMvpPresenter>() {

    companion object {
        private const val ARG_SHOW = "ARG_SHOW"
        private const val SHOW_SIGNIN = 0
        private const val SHOW_SIGNUP = 1

        @JvmStatic
        fun createIntentForSignUp(context: Context): Intent {
            val intent = Intent(context, AuthActivity::class.java)
            intent.putExtra(ARG_SHOW, SHOW_SIGNUP)
            return intent
        }

        @JvmStatic
        fun createIntentForSingIn(context: Context): Intent {
            val intent = Intent(context, AuthActivity::class.java)
            intent.putExtra(ARG_SHOW, SHOW_SIGNIN)
            return intent
        }
    }

    override fun createPresenter(): MvpContract.EmptyMvpPresenter {
        return MvpContract.EmptyMvpPresenter()
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_single_fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped when restoring state, because the fragment manager has already re-added the
        // previous fragment and replacing it would drop that fragment's state.
        if (savedInstanceState == null) {
            // A missing extra falls back to SHOW_SIGNIN, so a plain intent shows sign-in, while
            // any value other than 0 shows sign-up.
            if (intent.getIntExtra(ARG_SHOW, SHOW_SIGNIN) == SHOW_SIGNIN) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, SignInFragment()).commit()
            } else {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fragmentContainer, SignUpFragment()).commit()
            }
        }
    }

}
