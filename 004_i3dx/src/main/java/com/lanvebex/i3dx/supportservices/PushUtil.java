/*
 * Queries Push business objects through MQL and turns each result into a Push model. Both methods
 * build a temporary query selecting the id, the current state and every attribute name known to an
 * empty Push. They stream the output through the Matrix context and parse it with MQLParserBus. A
 * MatrixException during execution or parsing is logged and rethrown as MQLException.
 */
package com.lanvebex.i3dx.supportservices;

import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.MQLException;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.lanvebex.i3dx.appsmodel.model.Push;

import java.io.Reader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushUtil
{
    public Set<Push> setPushKO(Matrix matrix, String nameLicenses, String nameService) throws MQLException
    {
        MQLFactory factory = new MQLFactory();
        // The name pattern is nameLicenses, an underscore and nameService, so licenses L1 and
        // service S1 match only objects named L1_S1, with any revision. The where clause then
        // keeps those whose SynchroStatus is ko.
        MQLStatement statement = factory.tempQuery(factory.businessobject("Push", nameLicenses + "_" + nameService, "*"))
            .where(factory.where().where("attribute[SynchroStatus] == ko"))
            .select(factory.select().add("id").add("current").addAllAttributes(new Push("").getAttributes().keySet()))
            .build();
        try
        {
            Reader reader = MQLCommand.executeStreamed(matrix.getContext(), statement);
            MQLParserBus parserBus = new MQLParserBus();
            parserBus.parse(reader);
    
            List<IBusinessObject> result = parserBus.getResult();
            // A HashSet collapses Push objects that Push's own equality treats as the same.
            Set<Push> listPushKO = new HashSet<>();
            for (IBusinessObject object : result)
            {
                listPushKO.add(new Push(object));
            }
            return listPushKO;
        } catch (MatrixException e)
        {
            final Logger logger = LoggerFactory.getLogger(PushUtil.class);
            logger.error(e.getMessage(), e);
            throw new  MQLException("Impossible to create list of businessobject Push {}", e);
        }
    }
    public Push PushOnOneTenant(Matrix matrix, String id) throws MQLException
    {
        MQLFactory factory = new MQLFactory();
        // The id argument is used as the object name, not as an object id, and any revision
        // matches.
        MQLStatement statement = factory.tempQuery(factory.businessobject("Push", id, "*"))
            .select(factory.select().add("id").add("current").addAllAttributes(new Push("").getAttributes().keySet()))
            .build();
        try
        {
            Reader reader = MQLCommand.executeStreamed(matrix.getContext(), statement);
            MQLParserBus parserBus = new MQLParserBus();
            parserBus.parse(reader);
    
            List<IBusinessObject> result = parserBus.getResult();
            // Only the first parsed object is returned, and null means no Push has that name.
            for (IBusinessObject object : result)
            {
                return new Push(object);
            }
            return null;
        } catch (MatrixException e)
        {
            final Logger logger = LoggerFactory.getLogger(PushUtil.class);
            logger.error(e.getMessage(), e);
            throw new MQLException("Impossible to create list of businessobject Push : {}", e);
        }
    }
}
