package helpers;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/** Voz en castellano con el TextToSpeech del sistema. */
public class Speaker implements TextToSpeech.OnInitListener {
    private final TextToSpeech tts;
    private volatile boolean ready = false;

    public Speaker(Context context) {
        tts = new TextToSpeech(context, this);
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            tts.setLanguage(new Locale("es"));
            ready = true;
        }
    }

    //Devuelve false si el motor no esta listo o rechaza el texto.
    public boolean speak(String text) {
        return ready && tts.speak(text, TextToSpeech.QUEUE_ADD, null) == TextToSpeech.SUCCESS;
    }

    public void shutdown() {
        ready = false;
        tts.shutdown();
    }
}
