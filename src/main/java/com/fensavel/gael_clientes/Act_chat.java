package com.fensavel.gael_clientes;

import android.app.Activity;

public class Act_chat extends Activity {
}
