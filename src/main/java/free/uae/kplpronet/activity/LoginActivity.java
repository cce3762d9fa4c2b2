package free.uae.kplpronet.activity;

import androidx.appcompat.app.AppCompatActivity;

/** The screen that logout opens. The sign-in itself is the provider's and not part of this project. */
public class LoginActivity extends AppCompatActivity
{
}
