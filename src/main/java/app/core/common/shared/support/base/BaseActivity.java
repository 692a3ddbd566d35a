/*
 * An AppCompatActivity subclass that adds no members of its own.
 */
package app.core.common.shared.support.base;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
