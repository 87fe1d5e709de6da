package uk.co.evbenia.hybrid.legal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.evbenia.hybrid.R;

@RunWith(RobolectricTestRunner.class)
public class LegalSmokeTest extends LegalTestBase {
    @Test
    public void smoke() {
        openLegalHome();
        System.out.println("CURRENT " + current());
        click(R.id.legalHome_lytInsuranceYes);
        click(R.id.legalHome_lytStartClaim);
        System.out.println("CURRENT " + current());
    }
}
