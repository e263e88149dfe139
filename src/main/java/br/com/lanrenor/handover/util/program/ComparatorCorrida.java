/*
 * Compares Corrida objects by getDataCorrida, so that a sort puts later dates first.
 */
package br.com.lanrenor.handover.util.program;

import br.com.lanrenor.handover.bean.Corrida;

import java.util.Comparator;

public class ComparatorCorrida implements Comparator<Corrida> {

    // Ordena da corrida mais recente para a mais antiga
    @Override
    public int compare(Corrida corrida1, Corrida corrida2) {
        int retorno = 0;

        // If either Corrida or either date is null, the result stays 0 and the pair is treated as
        // equal.
        if(corrida1 != null && corrida2 != null && corrida1.getDataCorrida() != null && corrida2.getDataCorrida() != null){
            if(corrida1.getDataCorrida().before(corrida2.getDataCorrida())){
                // An earlier corrida1 returns +1, which places it after corrida2; equal dates
                // return 0.
                retorno = + 1;
            }else if(corrida1.getDataCorrida().after(corrida2.getDataCorrida())){
                retorno =  -1;
            }
        }

        return retorno;
    }

}
