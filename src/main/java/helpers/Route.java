package helpers;

import java.util.ArrayList;
import java.util.List;

/** Ruta calculada por las pantallas para el pedido. */
public class Route {
    public List<Point> points = new ArrayList<>();
    public Point startPoint = new Point();
    public Point endPoint = new Point();
    public String startAddress = "";
    public String endAddress = "";

    public static class Point {
        public double lat;
        public double lng;
    }
}
