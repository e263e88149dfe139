/*
 * A standalone program, run on the development machine, that uses ORMLite's OrmLiteConfigUtil to
 * write the table configuration of each listed entity and bean class into
 * src/main/res/raw/ormlite_config.txt. The app can then load the table settings from that raw
 * resource. It must be rerun whenever a listed class or its persistence annotations change, or the
 * file will describe stale tables.
 */
package br.com.lanrenor.handover;

import android.database.SQLException;

import br.com.lanrenor.handover.bean.Corrida;
import br.com.lanrenor.handover.bean.DespesasMotivo;
import br.com.lanrenor.handover.bean.DistMotoCorrida;
import br.com.lanrenor.handover.bean.Documento;
import br.com.lanrenor.handover.bean.Extrato;
import br.com.lanrenor.handover.bean.HToken;
import br.com.lanrenor.handover.bean.Message;
import br.com.lanrenor.handover.bean.NotificaCorrida;
import br.com.lanrenor.handover.bean.Receita;
import br.com.lanrenor.handover.bean.Rota;
import br.com.lanrenor.handover.bean.StatusDocumento;
import br.com.lanrenor.handover.bean.StatusRegistrado;
import br.com.lanrenor.handover.bean.StatusTracker;
import br.com.lanrenor.handover.bean.User;
import br.com.lanrenor.handover.bean.Visita;
import br.com.lanrenor.handover.bean.survey.FormatoResposta;
import br.com.lanrenor.handover.bean.survey.Formulario;
import br.com.lanrenor.handover.bean.survey.FormularioAplicado;
import br.com.lanrenor.handover.bean.survey.OpcaoResposta;
import br.com.lanrenor.handover.bean.survey.Pergunta;
import br.com.lanrenor.handover.bean.survey.Resposta;
import br.com.lanrenor.handover.bean.survey.Section;
import br.com.lanrenor.handover.bean.survey.TipoPergunta;
import br.com.lanrenor.handover.entity.ClienteEndereco;
import br.com.lanrenor.handover.entity.MotivoDevolucao;
import br.com.lanrenor.handover.entity.RegistroVisita;
import br.com.lanrenor.handover.entity.RotaCliente;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.File;
import java.io.IOException;

/**
 * Generate the text config file from java code. The generated file should be at
 * /res/raw/ormlite_config.txt.
 */
public class DatabaseConfigUtil extends OrmLiteConfigUtil {
    /**
     * Only classes in this array get an entry in the file. ClienteEndereco and Despesas are
     * spelled out with their full packages. Rota here is the bean type, not the entity Rota that
     * DBHelper uses.
     */
    private static final Class<?>[] classes = new Class[]{
            br.com.lanrenor.handover.entity.ClienteEndereco.class,
            MotivoDevolucao.class,
            RegistroVisita.class,
            RotaCliente.class,
            StatusTracker.class,
            Rota.class,
            Visita.class,
            StatusDocumento.class,
            Documento.class,
            StatusRegistrado.class,
            DespesasMotivo.class,
            TipoPergunta.class,
            Pergunta.class,
            br.com.lanrenor.handover.bean.Despesas.class,
            OpcaoResposta.class,
            Formulario.class,
            FormularioAplicado.class,
            Resposta.class,
            HToken.class,
            User.class,
            Receita.class,
            Extrato.class,
            Section.class,
            FormatoResposta.class,
            Corrida.class,
            Message.class,
            NotificaCorrida.class,
            DistMotoCorrida.class
    };

    /**
     * writeConfigFile reads each class's ORMLite annotations and writes their table and field
     * settings to the given file, throwing if it cannot write.
     */
    public static void main(String[] args) throws SQLException, IOException, java.sql.SQLException {

        // The path is relative to the working directory, so run it from the project root.
        writeConfigFile(new File("src/main/res/raw/ormlite_config.txt"),
                classes);
    }


}
