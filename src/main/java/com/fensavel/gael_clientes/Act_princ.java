package com.fensavel.gael_clientes;

import android.app.Activity;
import android.os.Bundle;

/** Pantalla principal: inicia el servicio. */
public class Act_princ extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CliSrv.startService(this);
    }
}
