package br.com.lanrenor.handover.util.program;

import br.com.lanrenor.handover.bean.Corrida;

import java.util.Comparator;

public class ComparatorCorrida implements Comparator<Corrida> {

    // Ordena da corrida mais recente para a mais antiga
    @Override
    public int compare(Corrida corrida, Corrida t) {
        int retorno = 0;

        // Null corridas or null dates compare as equal to anything, which can break transitivity
        // and make sorting inconsistent when mixed with dated entries.
        if(corrida != null && t != null && corrida.getDataCorrida() != null && t.getDataCorrida() != null){
            if(corrida.getDataCorrida().before(t.getDataCorrida())){
                // Earlier date returns positive so it sorts after, giving newest first.
                retorno = + 1;
            }else if(corrida.getDataCorrida().after(t.getDataCorrida())){
                retorno =  -1;
            }
        }

        return retorno;
    }

}
