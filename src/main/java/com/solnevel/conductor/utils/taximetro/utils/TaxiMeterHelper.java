package com.solnevel.conductor.utils.taximetro.utils;

import com.solnevel.conductor.utils.taximetro.vo.AbstractDataVo;
import com.solnevel.conductor.utils.taximetro.vo.C2hVo;

/**
 * Reads the taxi meter's frames. Every frame is 12 bytes, numbers unsigned and big-endian:
 * <pre>
 * 0      02        start
 * 1      command   c1 vacant, b4 stop, c2 occupied
 * 2-3    wait      passenger wait time, seconds
 * 4      speed     car speed, km/h
 * 5-6    distance  passenger travel distance, hundredths of a km
 * 7-9    fare      total fare, hundredths
 * 10-11  03 10     end
 * </pre>
 */
public class TaxiMeterHelper {

    private static final int LONGITUD_TRAMA = 12;

    /**
     * Lower-case hex, e.g. {0x02, (byte) 0xc1} gives "02c1".
     */
    public static String byte2Hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public static AbstractDataVo parseCh1B4hData(byte[] trama) {
        return parse(trama, new AbstractDataVo() {
        });
    }

    public static C2hVo parseC2hData(byte[] trama) {
        return parse(trama, new C2hVo());
    }

    private static <T extends AbstractDataVo> T parse(byte[] trama, T data) {
        if (trama.length != LONGITUD_TRAMA || trama[0] != 0x02 || trama[10] != 0x03 || trama[11] != 0x10) {
            throw new IllegalArgumentException("Trama de taxímetro no válida: " + byte2Hex(trama));
        }
        data.setPassengerWaitTime(numero(trama, 2, 2));
        data.setCarSpeed(numero(trama, 4, 1));
        data.setPassengerTravelDistance(numero(trama, 5, 2) / 100.0);
        data.setTotalFare(numero(trama, 7, 3));
        return data;
    }

    private static int numero(byte[] trama, int desde, int longitud) {
        int valor = 0;
        for (int i = desde; i < desde + longitud; i++) {
            valor = (valor << 8) | (trama[i] & 0xff);
        }
        return valor;
    }
}
