package uk.co.evbenia.hybrid.legal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.evbenia.hybrid.R;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class LegalSmokeTest extends LegalTestBase {
    @Test
    public void smoke() throws Exception {
        openLegalHome();
        System.out.println("CURRENT " + current());
        snap("s1");
        click(R.id.legalHome_lytInsuranceYes);
        click(R.id.legalHome_lytStartClaim);
        System.out.println("CURRENT " + current());
        snap("s2");
        click(R.id.legalUseCaseSelector_lytReportIncident);
        System.out.println("CURRENT " + current());
        snap("s3");
        click(R.id.legalSpecifyLocation_lytAccidentLocation);
        click(R.id.legalSpecifyLocation_lytContinue);
        System.out.println("CURRENT " + current());
        snap("s4");
        click(R.id.legalStayCalm_lytContinue);
        System.out.println("CURRENT " + current());
        snap("s5");
    }
}
