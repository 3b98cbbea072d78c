package com.zalmelix.studentportal;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Before public void server() { TestSupport.startServer(); }

    @Test
    public void signsIn() throws Exception {
        Intent next = TestSupport.signIn("parent.raza", "raza123");
        assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
        Dashboard d = (Dashboard) TestSupport.open(next);
        assertEquals("Ali Raza", ((TextView) d.findViewById(R.id.tvStudentName)).getText().toString());
    }

    @Test
    public void signsInAgain() throws Exception {
        Intent next = TestSupport.signIn("parent.khan", "khan123");
        assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
    }
}
