/*
 * Shows the app's license text on a settings screen. onCreate inflates the layout, finds the
 * TextView and reads license.txt from the assets synchronously on the main thread, then renders it
 * as HTML. onResume posts a ScreenViewEvent to the background bus each time the screen comes to
 * the foreground.
 */
package no.bridadex.gobi.gui.settings.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import no.bridadex.gobi.R;
import no.bridadex.gobi.bus.BusProvider;
import no.bridadex.gobi.analytics2.ScreenViewEvent;
import timber.log.Timber;

public class LicenseActivity extends AppCompatActivity
{
    private TextView licenseView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_legal);

        licenseView = (TextView) findViewById(R.id.textView_activity_legal_license);
        loadLicense();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        BusProvider.getBackgroundBus().post(new ScreenViewEvent("License"));
    }

    private void loadLicense()
    {
        BufferedReader in = null;
        try
        {
            in = new BufferedReader(new InputStreamReader(getAssets().open("license.txt"), Charset.forName("UTF-8")));

            StringBuilder license = new StringBuilder();

            String line;
            while ((line = in.readLine()) != null)
            {
                // Lines are joined with no separator, so line breaks in the file disappear and any
                // layout has to come from HTML tags.
                license.append(line);
            }

            licenseView.setText(Html.fromHtml(license.toString()));
        }
        catch (IOException e)
        {
            Timber.e(e, "Failed to open license.txt");
            // A read error shows a fixed plain-text message in place of the license rather than
            // propagating.
            licenseView.setText("Failed to read license file. Please contact us.");
        }
        finally
        {
            // in is still null if opening the asset threw, and then there is nothing to close.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                    // ignore, thanks Java...
                }
            }
        }
    }
}
