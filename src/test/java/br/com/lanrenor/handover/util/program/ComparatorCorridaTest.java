/*
 * Checks ComparatorCorrida: rides sort by dataCorrida newest first, and a dateless ride or an
 * equal date compares as 0.
 */
package br.com.lanrenor.handover.util.program;

import static org.junit.Assert.assertEquals;

import br.com.lanrenor.handover.bean.Corrida;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.junit.Test;

public class ComparatorCorridaTest {

    /**
     * A null time leaves dataCorrida null, for the dateless case below.
     */
    private static Corrida corrida(int id, Long time) {
        Corrida corrida = new Corrida();
        corrida.setId(id);
        corrida.setDataCorrida(time == null ? null : new Date(time));
        return corrida;
    }

    @Test
    public void ordersTheRideListNewestFirst() {
        List<Corrida> corridas = new ArrayList<>(Arrays.asList(corrida(1, 1000L), corrida(2, 3000L), corrida(3, 2000L)));
        // Times 1000, 3000, 2000 must come out descending: ids 2, 3, 1.
        Collections.sort(corridas, new ComparatorCorrida());
        assertEquals(2, corridas.get(0).getId());
        assertEquals(3, corridas.get(1).getId());
        assertEquals(1, corridas.get(2).getId());
    }

    @Test
    public void aRideWithoutDateComparesEqual() {
        assertEquals(0, new ComparatorCorrida().compare(corrida(1, null), corrida(2, 1000L)));
        // Ties give 0, so Collections.sort, being stable, keeps their order.
        assertEquals(0, new ComparatorCorrida().compare(corrida(1, 1000L), corrida(2, 1000L)));
    }
}
