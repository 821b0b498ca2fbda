package org.ixveria.messaging.provider;

import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.MessageContext;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.ixveria.config.IntegratorConfigJson;
import org.ixveria.engine.metadata.DBTypes;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

@WebService
public class MaestroMeta{
    @Resource
    WebServiceContext wsContext;

    public String[] getGeneralConnections(String token,String user, String connection_type) throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)!=true){
                exception(user,"Invalid Session, USER: "+user,mc);
                exception(user,"Invalid Session, USER: "+user,mc);
                return null;
            }
            //escape single quotes before embedding the values in SQL literals
            String user_sql = user==null?null:user.replace("'","''");
            String connection_type_sql = connection_type==null?null:connection_type.replace("'","''");
            List<String> listResult = null;
            if(Helper.match(connection_type,"*")){
                listResult = PG.getQueryValueStringList(
                    "select c.connection_name from t_connection_general c join v_component_role_permission r "
                    +"on upper(c.connection_name)=upper(r.object_name) and upper(r.user_name)=upper('"+user_sql+"') "
                    +"and c.connection_type_name=r.object_type where r.role_permission_enabled='T' order by c.connection_name","connection_name");
            }else{
                listResult = PG.getQueryValueStringList(
                    "select c.connection_name from t_connection_general c join v_component_role_permission r "
                    +"on upper(c.connection_name)=upper(r.object_name) and upper(r.user_name)=upper('"+user_sql+"') "
                    +"and c.connection_type_name=r.object_type where r.role_permission_enabled='T' and c.connection_type_name='"+
                    connection_type_sql+"' order by c.connection_name","connection_name");
            }
            return listResult.toArray(new String[listResult.size()]);
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public String ADMIN_SHOW_MPROCESS(String token,String user) throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        String retval="";
        try{
            try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)!=true){
                exception(user,"Invalid Session, USER: "+user,mc);
                throw new Exception("Unknown Request...");
            }
            Process p = Runtime.getRuntime().exec("show-mprocess");
            p.waitFor();
            BufferedReader reader =new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line="";
            while((line = reader.readLine()) != null){
                if(retval.length()==0){
                    retval=line;
                }else{
                    retval=retval+"\n"+line;
                }
            }
            return retval;
            }catch(Exception e){
                e.printStackTrace();
                throw e;
            }
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public String ADMIN_KILL_MPROCESS(String token,String user,int pid) throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        String retval="";
        try{
            try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)!=true){
                exception(user,"Invalid Session, USER: "+user,mc);
                throw new Exception("Unknown Request...");
            }
            if(Helper.isAdmin(user)!=true){
                throw new Exception("This operation requires admin user.");
            }
            String[] cmd ={"kill-mprocess", ""+pid};
            Process p = Runtime.getRuntime().exec(cmd);
            p.waitFor();
            BufferedReader reader =new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line="";
            while((line = reader.readLine()) != null){
                if(retval.length()==0){
                    retval=line;
                }else{
                    retval=retval+"\n"+line;
                }
            }
            return retval;
            }catch(Exception e){
                e.printStackTrace();
                throw e;
            }
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    //Returns the last lines of meta-service.log from the console log directory.
    public String ADMIN_SHOW_WEBSERVER_LOG(String token,String user) throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)!=true){
                exception(user,"Invalid Session, USER: "+user,mc);
                throw new Exception("Unknown Request...");
            }
            if(Helper.isAdmin(user)!=true){
                throw new Exception("This operation requires admin user.");
            }

            String dir=System.getenv("MAESTRO_CONSOLE_LOG_DIR");
            if(dir==null||dir.trim().length()==0){
                String home=System.getenv("MAESTRO_ENGINE_HOME");
                if(home!=null&&home.trim().length()>0){
                    dir=home+"/data/log/console";
                }
            }

            File logFile=(dir!=null&&dir.trim().length()!=0)?(new File(dir.trim(),"meta-service.log")):null;
            if(logFile==null||logFile.exists()!=true){
                return "webservice log not available: "+(logFile==null?"(MAESTRO_CONSOLE_LOG_DIR unset)":logFile.getAbsolutePath());
            }

            final int maxLines=500;
            LinkedList<String> tail=new LinkedList<String>();
            BufferedReader br=new BufferedReader(new InputStreamReader(new FileInputStream(logFile), "UTF-8"));
            try{
                String line;
                while((line=br.readLine())!=null){
                    tail.add(line);
                    if(tail.size()>maxLines) tail.removeFirst();
                }
            }finally{
                br.close();
            }
            StringBuilder sb=new StringBuilder();
            for(String l:tail){
                if(sb.length()>0) sb.append("\n");
                sb.append(l);
            }
            return sb.toString();
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    //Returns the Integrator settings as JSON.
    public String getIntegratorConfigJson(String token,String user) throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)!=true){
                exception(user,"Invalid Session, USER: "+user,mc);
                throw new Exception("Unknown Request...");
            }
            if(Helper.isAdmin(user)!=true){
                throw new Exception("This operation requires admin user.");
            }
            return IntegratorConfigJson.buildJson();
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    //Applies an edited Integrator config snapshot and logs the resulting summary.
    public String setIntegratorConfigJson(String token,String user,String json) throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)!=true){
                exception(user,"Invalid Session, USER: "+user,mc);
                throw new Exception("Unknown Request...");
            }
            if(Helper.isAdmin(user)!=true){
                throw new Exception("This operation requires admin user.");
            }
            String summary=IntegratorConfigJson.applyJson(json);
            Helper.eventLogResource_Service(this,"setIntegratorConfigJson",summary,token);
            return summary;
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public List<String> getDeployedFileCheckSumListCSV(String token,String user) throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        List<String> output = new ArrayList<String>();
        try{
        try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)==true){
                //if slave->fail
                if(Helper.isMaster()!=true){
                    throw new Exception("Request at wrong servr..");
                }
                File d = new File(PG.MAESTRO_DEPLOYED_FILES_DIR);
                for(File f : d.listFiles()){
                    output.add(f.getName()+","+Crypt.md5(FileUtils.readFileToString(f,Charset.defaultCharset())));
                }
                return output;
            }
            exception(user,"Invalid Session, USER: "+user,mc);
            exception(user,"Invalid Session, USER: "+user,mc);
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
        throw new Exception("Request at wrong servr..");
    }

    public boolean isSyncRequired(String token,String user, String job_name,String md5_input)throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        try{
        try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)!=true){
                exception(user,"Invalid Session, USER: "+user,mc);
                exception(user,"Invalid Session, USER: "+user,mc);
                return false;
            }
            File jobFile = new File(PG.MAESTRO_DEPLOYED_FILES_DIR+"/"+job_name);
            if(isInsideDeployedDir(jobFile)!=true){
                throw new Exception("Invalid job name: "+job_name);
            }
            if(Helper.match(Helper.md5sum(jobFile),md5_input)!=true){
                return true;
            }
            return false;
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    private static boolean isInsideDeployedDir(File f){
        Path base = new File(PG.MAESTRO_DEPLOYED_FILES_DIR+"/").toPath().toAbsolutePath().normalize();
        Path target = f.toPath().toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    public long getDeployedFilesWatermark(String token,String user)throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        try{
        try{
            long last_modified=0;
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)!=true){
                exception(user,"Invalid Session, USER: "+user,mc);
                exception(user,"Invalid Session, USER: "+user,mc);
                return 0;
            }
            File deployedDir = new File(PG.MAESTRO_DEPLOYED_FILES_DIR);
            for(File f : deployedDir.listFiles()){
                long created = f.lastModified();
                if(last_modified<created){
                    last_modified=created;
                }
            }
            return last_modified;
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public List<String> getDeployedFilesWatermarkArray(String token,String user)throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        List<String> output = new ArrayList<String>();
        try{
        try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)==true){
                File deployedDir = new File(PG.MAESTRO_DEPLOYED_FILES_DIR);
                for(File f : deployedDir.listFiles()){
                    output.add(f.getName()+","+f.lastModified());
                }
                return output;
            }
            exception(user,"Invalid Session, USER: "+user,mc);
            exception(user,"Invalid Session, USER: "+user,mc);
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
        throw new Exception("Cannot find any workflow(s)");
    }

    public long addRequest(String token,String user, String server_id,String agent_arg_data)throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        try{
        try{
            long meta_id=Helper.getSequenceValue();
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)!=true){
                exception(user,"Invalid Session, USER: "+user,mc);
                exception(user,"Invalid Session, USER: "+user,mc);
            }else{
                JdbcConnection jc=null;
                PreparedStatement ps=null;
                try{
                    jc=PG.jdbcConnectionManager.getJdbcConnection("abc");
                    jc.connect("default");
                    //escape single quotes before embedding the value in a SQL literal
                    String server_id_sql=server_id==null?null:server_id.replace("'","''");
                    ps=jc.connection.prepareStatement("insert into public.t_meta_request(meta_id, server_id, request_data) values("+
                        meta_id+",'"+server_id_sql+"',?)");
                    AgentArg arg=new AgentArg(agent_arg_data);
                    arg.addArg("meta_id",""+meta_id);
                    ps.setString(1,arg.getArgData());
                    ps.execute();
                    return meta_id;
                }catch(Exception x){
                    x.printStackTrace();
                }finally{
                    Helper.dispose(ps);
                    if(jc!=null){Helper.unlock(jc);}
                }
                return -1;
            }
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
            throw new Exception("Cannot addRequest");
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public boolean isResponseReady(String token,String user, long meta_id) throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        try{
            try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)!=true){
                exception(user,"Invalid Session, USER: "+user,mc);
            }else{
                JdbcConnection jc=null;
                PreparedStatement ps=null;
                try{
                    jc=PG.jdbcConnectionManager.getJdbcConnection("abc");
                    jc.connect("default");
                    int count_str=Integer.parseInt(jc.getQueryTuple("select count(*) from public.t_meta_request where meta_id="+meta_id+" and request_state in ('COMPLETE','FAILED')"));
                    if(count_str!=1){
                        return false;
                    }else{
                        return true;
                    }
                }catch (Exception x){
                    x.printStackTrace();
                }finally{
                    Helper.dispose(ps);
                    if(jc!=null){Helper.unlock(jc);}
                }
            }
                exception(user,"Invalid Session, USER: "+user,mc);
            }catch (Exception e){
                e.printStackTrace();
                throw e;
            }
            throw new Exception("Cannot find isResponseReady information");
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public boolean isResponseReadyTimeout(String token,String user, long meta_id, int timeout_seconds) throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        try{
            try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)!=true){
                exception(user,"Invalid Session, USER: "+user,mc);
            }else{
                JdbcConnection jc=null;
                PreparedStatement ps=null;
                try{
                    jc=PG.jdbcConnectionManager.getJdbcConnection("abc");
                    jc.connect("default");
                    for(int i=0; i<timeout_seconds; i++){
                        int count_str=Integer.parseInt(jc.getQueryTuple("select count(*) from public.t_meta_request where meta_id="+meta_id+" and request_state in ('COMPLETE','FAILED')"));
                        if(count_str==1){
                            return true;
                        }else{
                            Helper.sleepSeconds(1);
                        }
                    }
                    return false;
                }catch (Exception x){
                    x.printStackTrace();
                }finally{
                    Helper.dispose(ps);
                    if(jc!=null){Helper.unlock(jc);}
                }
            }
                exception(user,"Invalid Session, USER: "+user,mc);
            }catch (Exception e){
                e.printStackTrace();
                throw e;
            }
            throw new Exception("Cannot find isResponseReady information");
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public byte[] getResponseCompressed(String token,String user, long meta_id)throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        try{
        try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)!=true){
                exception(user,"Invalid Session, USER: "+user,mc);
                exception(user,"Invalid Session, USER: "+user,mc);
            }else{
                JdbcConnection jc=null;
                ResultSet rs=null;
                try{
                    jc=PG.jdbcConnectionManager.getJdbcConnection("abc");
                    jc.connect("default");
                    rs=jc.getResultSet("select response_data from public.t_meta_response where meta_id="+meta_id);
                    rs.next();
                    byte[] compressed = rs.getBytes(1);
                    return compressed;
                }catch(Exception x){
                    x.printStackTrace();
                    throw x;
                }finally{
                    Helper.dispose(rs);
                    if(jc!=null){Helper.unlock(jc);}
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
            throw new Exception("Cannot addRequest");
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    public String[] getOnstageIntegratorColumnNamesFromFileTemplate(String token, String user, String dir_path,String file_pattern,boolean is_header,String delimiter) throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        try{
        try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)!=true){
                exception(user,"Invalid Session, USER: "+user,mc);
                throw new Exception("Unknown Request...");
            }
            /****Get file path first***/
            //shell arguments are single-quoted so they cannot inject commands
            String dir_arg="'"+String.valueOf(dir_path).replace("'","'\\''")+"'";
            String pattern_arg="'"+String.valueOf(file_pattern).replace("'","'\\''")+"'";
            String file_path=null;
            for(String str : Helper.runLocalShellIgnoreError("find "+dir_arg+" -name "+pattern_arg+" 2>>/dev/null")){
                File f = new File(str);
                if(f.exists()==true){
                    file_path=f.getAbsolutePath();
                    break;
                }
            }

            if(file_path==null){
                throw new Exception("File does not exist: ["+file_path+
                                    "].\n\nPlease browse to existing file if you are trying to use pattern.\nThen replace the name with pattern.");
            }
            String file_arg="'"+file_path.replace("'","'\\''")+"'";
            
            /***LIMIT Characters***/
            int limitChars=1024*250;
            
            String cmd="zcat "+file_arg+" | head -c "+limitChars;
            if(file_path.toLowerCase().trim().contains(".tar")){
                throw new Exception("Cannot profile *.tar.* files");
            }else if(file_path.toLowerCase().endsWith(".gz")){
                cmd="zcat "+file_arg+"| head -c "+limitChars;
            }else if(file_path.toLowerCase().endsWith(".bz2")){
                cmd="bzcat "+file_arg+"| head -c "+limitChars;
            }else if(file_path.toLowerCase().endsWith(".txt")){
                cmd="head -c "+limitChars+" "+file_arg;
            }else if(file_path.toLowerCase().endsWith(".text")){
                cmd="head -c "+limitChars+" "+file_arg;
            }else if(file_path.toLowerCase().endsWith(".csv")){
                cmd="head -c "+limitChars+" "+file_arg;
            }else if(file_path.toLowerCase().endsWith(".psv")){
                cmd="head -c "+limitChars+" "+file_arg;
            }else if(file_path.toLowerCase().endsWith(".dat")){
                cmd="head -c "+limitChars+" "+file_arg;
            }else{
                throw new Exception("Supported extensions include .gz, .bz2, .txt, .text, .csv, .psv, .dat");
            }
            
            String data = Helper.getLocalShellOutput(cmd);
            return Helper.getOnstageIntegratorColumnNamesFromTextData(data,is_header,delimiter);
        }catch(Exception e){
            throw e;
        }
        }finally {
            PG.auditPerformanceMetricsStop(uuid);
        }
    }

    
    public List<String> dGetPrimaryKeyColumns(String token,String user,String connection_name, String dialect, String catalog, String schema, String table) throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc=null;
        try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)==true){
                jc=PG.jdbcConnectionManager.getJdbcConnection(connection_name);
                return jc.dGetPrimaryKeyColumns(DBTypes.valueOf(dialect),catalog,schema,table) ;
            }
            exception(user,"Invalid Session, USER: "+user,mc);
            exception(user,"Invalid Session, USER: "+user,mc);
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally {
            if(jc!=null){Helper.unlock(jc);}
            PG.auditPerformanceMetricsStop(uuid);
        }
        throw new Exception("Error occured while fetching requested information");
    }
    
    public List<String> dGetForeignKeyColumns(String token,String user,String connection_name, String dialect, String catalog, String schema, String table) throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc=null;
        try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)==true){
                jc=PG.jdbcConnectionManager.getJdbcConnection(connection_name);
                return jc.dGetForeignKeyColumns(DBTypes.valueOf(dialect),catalog,schema,table) ;
            }
            exception(user,"Invalid Session, USER: "+user,mc);
            exception(user,"Invalid Session, USER: "+user,mc);
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally {
            if(jc!=null){Helper.unlock(jc);}
            PG.auditPerformanceMetricsStop(uuid);
        }
        throw new Exception("Error occured while fetching requested information");
    }
    
    public List<String> dGetDistributeColumns(String token,String user,String connection_name, String dialect, String catalog, String schema, String table) throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc=null;
        try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)==true){
                jc=PG.jdbcConnectionManager.getJdbcConnection(connection_name);
                return jc.dGetDistributeColumns(DBTypes.valueOf(dialect),catalog,schema,table) ;
            }
            exception(user,"Invalid Session, USER: "+user,mc);
            exception(user,"Invalid Session, USER: "+user,mc);
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally {
            if(jc!=null){Helper.unlock(jc);}
            PG.auditPerformanceMetricsStop(uuid);
        }
        throw new Exception("Error occured while fetching requested information");
    }
    
    public List<String> dGetIndexColumns(String token,String user,String connection_name, String dialect, String catalog, String schema, String table) throws Exception{
        String uuid = PG.auditPerformanceMetricsStart(token);
        JdbcConnection jc=null;
        try{
            MessageContext mc = wsContext.getMessageContext();
            if(Helper.isValidToken(token)==true){
                jc=PG.jdbcConnectionManager.getJdbcConnection(connection_name);
                return jc.dGetIndexColumns(DBTypes.valueOf(dialect),catalog,schema,table) ;
            }
            exception(user,"Invalid Session, USER: "+user,mc);
            exception(user,"Invalid Session, USER: "+user,mc);
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally {
            if(jc!=null){Helper.unlock(jc);}
            PG.auditPerformanceMetricsStop(uuid);
        }
        throw new Exception("Error occured while fetching requested information");
    }
}
